package org.norratec.onlinemusiclibrary.music.net;

import java.util.List;

/**
 * The server's answer to the music list request: {"status": 1, "list": [MusicEntry, ...]}.
 * Status 1 means the list is good.
 */
public class MusicListResponse {
    private int status;
    private List<MusicEntry> list;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<MusicEntry> getList() {
        return list;
    }

    public void setList(List<MusicEntry> list) {
        this.list = list;
    }
}
