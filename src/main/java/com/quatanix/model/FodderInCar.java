package com.quatanix.model;

/**
 * A fodder read from the car directory, which remembers its source file.
 */
public class FodderInCar extends Fodder {

	/** path of the json file this fodder was read from */
	public String jsonPath;
}
