/*
 * Empty class with no fields or methods.
 */
package com.belmeno.mgpa.vibration;

public class Placeholder {}
