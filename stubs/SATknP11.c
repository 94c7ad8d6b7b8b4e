/*
 * Stand-in for the vendor's USB-key token library (libSATknP11.so), a device that can't be had
 * here. GarsadexAuth only loads it, so it holds nothing.
 */
