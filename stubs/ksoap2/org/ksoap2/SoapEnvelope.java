/*
 * Stand-in for ksoap2-android's SoapEnvelope, which no registry here serves: only the members
 * that the app calls.
 */
package org.ksoap2;

public class SoapEnvelope
{
	public static final int VER11 = 110;
}
