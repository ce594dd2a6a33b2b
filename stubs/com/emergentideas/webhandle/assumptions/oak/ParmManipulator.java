package com.emergentideas.webhandle.assumptions.oak;

/** Stand-in for the web framework's ParmManipulator, which no registry serves: the handles only pass it on. */
public class ParmManipulator {
}
