/*
 * Engine error event that passes its arguments to EngineErrorEvent and then also assigns the
 * throwable to the inherited problem field.
 */
package com.ibm.speech.util;

import javax.speech.Engine;
import javax.speech.EngineErrorEvent;

//-------------------------------------------------------------------------
// class IBMEngineErrorEvent: tries to fill out problem field
//-------------------------------------------------------------------------
public class IBMEngineErrorEvent extends EngineErrorEvent {

	//-------------------------------------------------------------------------
	// constructor: 
	//-------------------------------------------------------------------------
	public IBMEngineErrorEvent(Engine engine, int id, Throwable problem, 
			long oldEngineState, long newEngineState) 
	{
		super(engine, id, problem, oldEngineState, newEngineState);
		// Runs after super, so whatever the superclass stored is replaced by the throwable given
		// here.
		this.problem = problem;
	}
}
