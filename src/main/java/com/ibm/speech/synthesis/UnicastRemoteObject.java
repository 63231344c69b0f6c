/*
 * Empty package-local base class. SynthImpl extends it rather than the RMI class, so constructing
 * a SynthImpl runs only its own constructor.
 */
package com.ibm.speech.synthesis;

class UnicastRemoteObject {}
