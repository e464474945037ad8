/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.calrilor.safernet.tools.ads;

public class AdsAppNext
{
}
