package com.Elvazo.Inteks.org;

/**
 * The result of one root command: its output and its errors, both "" until set.
 */
public class suRes {
	public String Result = "";
	public String Error = "";
}
