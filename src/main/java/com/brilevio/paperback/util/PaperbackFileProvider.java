package com.brilevio.paperback.util;

/**
 * Adds no behaviour of its own; every member comes from the superclass.
 */
public class PaperbackFileProvider extends b.f.e.b_2 {
}
