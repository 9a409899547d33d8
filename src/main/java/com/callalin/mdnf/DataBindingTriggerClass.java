/*
 * Public class with only an empty no-argument constructor, and no fields or methods.
 */
package com.callalin.mdnf;

public class DataBindingTriggerClass {

    public DataBindingTriggerClass() {
    }
}
