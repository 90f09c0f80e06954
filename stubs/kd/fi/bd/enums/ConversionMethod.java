// Stand-in for the base module's conversion methods of a local currency: through the book's base currency, or from the original currency.
package kd.fi.bd.enums;

public enum ConversionMethod {
    BASE, ORIGINAL
}
