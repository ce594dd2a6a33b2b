package com.emergentideas.webhandle;

/** Stand-in for the web framework's Location, which no registry serves: the handles only pass it on. */
public class Location {
}
