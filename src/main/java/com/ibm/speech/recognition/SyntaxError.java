/*
 * A GrammarException subtype that carries only a message.
 */
package com.ibm.speech.recognition;

import javax.speech.recognition.GrammarException;

class SyntaxError extends GrammarException
{
	SyntaxError(String s)
	{
		super(s);
	}
}
