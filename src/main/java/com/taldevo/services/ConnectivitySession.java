package com.taldevo.services;

/**
 * Marks one wait-and-connect cycle in the service registry; MainService registers a fresh one on
 * every start.
 */
public class ConnectivitySession {
}
