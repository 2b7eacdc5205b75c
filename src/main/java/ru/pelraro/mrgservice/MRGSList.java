package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * A JSON array as MRGSJson reads it.
 */
public class MRGSList extends ArrayList<Object> {
}
