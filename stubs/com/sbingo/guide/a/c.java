// Stands in for the guide overlay library's shape (com.sbingo.guide.a.c, as the app names it):
// the form of the hole that shows the target.
package com.sbingo.guide.a;

public enum c {
    CIRCULAR,
    RECTANGULAR
}
