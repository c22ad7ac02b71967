package com.selrorel.service;

import com.selrorel.service.IMusicCallBack;

/** The music player run by PlayerService. */
interface IMusicService {
    void openAsync(String path);
    void play();
    void pause();
    void stop();
    void setCallBack(IMusicCallBack callBack);
}
