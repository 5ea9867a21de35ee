/*
 * Declares an empty marker interface; most requests here implement it, the rest implement
 * Endpoint.
 */
package com.ll100.leaf.client

interface RequestTarget
