/*
 * Binds no data: bindData returns null for every body.
 */
package com.garneren.library.http.listener;

public abstract class StringRequestListener extends AbstractRequestListener {
    @Override
    public Object bindData(String content) {
        return null;
    }

}
