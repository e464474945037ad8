/*
 * Gson model of an API reply that carries a single url string.
 */
package com.calrilor.safernet.model.response;

public class TryNowToPaidResponse extends ApiBaseResponse {

    public String url;
}
