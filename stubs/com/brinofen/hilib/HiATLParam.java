package com.brinofen.hilib;

import java.util.HashMap;

/**
 * Stand-in for the platform's HiATLParam: the arguments of an atomic component by name.
 */
public class HiATLParam extends HashMap<String, String> {
}
