// Stand-in for the 7moor customer-service SDK's InitListener: result of IMChatManager.init.
package com.moor.imkf;

public interface InitListener {
    void oninitSuccess();

    void onInitFailed();
}
