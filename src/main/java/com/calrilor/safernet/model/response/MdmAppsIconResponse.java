package com.calrilor.safernet.model.response;

/**
 * Declares no fields or methods, so instances carry no data.
 */
public class MdmAppsIconResponse {
}
