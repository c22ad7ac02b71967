package com.selrorel.service;

/** What the player tells the history screen. */
interface IMusicCallBack {
    void onPrepared();
    void onCompletion();
}
