// Stand-in for DivKit (not served here): only the type, which the app's interfaces name.
package com.yandex.div.json.expressions;

/** A value of a layout template that may be computed from variables. */
public abstract class Expression {}
