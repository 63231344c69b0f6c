/*
 * Empty base class of RecoImpl that adds no fields or methods.
 */
package com.ibm.speech.recognition;

class UnicastRemoteObject { }
