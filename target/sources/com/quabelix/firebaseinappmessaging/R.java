package com.quabelix.firebaseinappmessaging;

public final class R {
    private R () {
        //cannot be instantiated.
    }
}
