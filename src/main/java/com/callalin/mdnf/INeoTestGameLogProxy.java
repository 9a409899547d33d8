/*
 * Callback contract with two logging calls: a named event with its description, and a plain log
 * line.
 */
package com.callalin.mdnf;

public interface INeoTestGameLogProxy
{
	void EventLog(String EventName, String EventDesc);
	void DevLog(String LogString);
}
