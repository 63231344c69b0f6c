/*
 * Empty marker interface extended by Reco and RemoteOutput.
 */
package com.ibm.speech.recognition;

interface Remote { }
