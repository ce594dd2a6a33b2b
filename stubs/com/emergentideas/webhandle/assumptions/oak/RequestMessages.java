package com.emergentideas.webhandle.assumptions.oak;

/** Stand-in for the web framework's type of this name: the handles only pass it on. */
public class RequestMessages {
}
