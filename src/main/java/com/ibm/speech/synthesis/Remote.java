/*
 * Empty package-local marker interface; Synth extends java.rmi.Remote by its full name instead.
 */
package com.ibm.speech.synthesis;

interface Remote {}
