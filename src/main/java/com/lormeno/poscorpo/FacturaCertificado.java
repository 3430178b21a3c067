/*
 * Declares an empty class with no fields or methods.
 */
package com.lormeno.poscorpo;

public class FacturaCertificado {
}
