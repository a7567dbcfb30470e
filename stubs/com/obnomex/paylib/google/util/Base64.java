package com.obnomex.paylib.google.util;

/**
 * Stand-in for the store library's Base64 (the Google billing sample's util.Base64): decodes the standard alphabet,
 * padding optional; other characters throw.
 */
public class Base64
{
	public static byte[] decode(String s)
	{
		return java.util.Base64.getDecoder().decode(s);
	}
}
