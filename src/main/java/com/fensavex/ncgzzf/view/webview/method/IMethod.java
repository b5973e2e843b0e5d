/*
 * Interface for an operation whose invork call returns a string.
 */
package com.fensavex.ncgzzf.view.webview.method;

public interface IMethod {

    String invork();
}
