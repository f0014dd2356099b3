/*
 * Keeps a doubly linked queue of samples read ahead from an extractor, each held in its own direct
 * buffer of max bytes. The constructor reads up to SIZE samples behind a placeholder entry, then
 * drops the placeholder. readSample pops the head and keeps it in using, and the next advance
 * reads a new sample into that same entry and appends it at the tail, so callers must finish with
 * a popped entry before calling advance. On append, presentation times are shifted between
 * entries, while buffers and flags stay in read order.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;

import java.nio.ByteBuffer;

/**
 * 预读若干个采样，并按呈现时间重新排序后依次输出的采样队列；
 */
public class MediaExtractorOrderTime {
    final int SIZE = 10;

    MediaExtractor mediaExtractor;
    Entry head, tail, using;

    public MediaExtractorOrderTime(MediaExtractor mediaExtractor, int max) {
        this.mediaExtractor = mediaExtractor;

        //以一个空节点开头，预读SIZE个采样到链表中
        head = tail = newEntry(max);
        for (int i = 0; i < SIZE; i++) {
            using = newEntry(max);
            advance();
        }
        head = head.next;
    }

    /**
     * 队头出队列
     */
    public Entry readSample() {
        using = this.head;
        if (using != null) {
            this.head = head.next;
        }
        return using;
    }

    /**
     * 1. 装队尾巴
     * 2. 按照呈现时间先后顺序重新排列时间戳；
     */
    public void advance() {
        MediaCodec.BufferInfo bufferInfo = this.using.info;

        @SuppressWarnings("all")
        int sampleSize = mediaExtractor.readSampleData(this.using.byteBuffer, 0);
        // At end of data the entry is not appended and the extractor is not advanced.
        if (sampleSize < 0) {
            return;
        }

        //缓存要含有一帧数据；时间戳如果不是连续的 就排序；
        bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
        bufferInfo.size = sampleSize;
        bufferInfo.flags = mediaExtractor.getSampleFlags();

        tail.next = this.using;
        this.using.prev = tail;
        tail = this.using;
        tail.next = null;

        //这一步保证 前面的时间戳不大于后面的时间戳；
        Entry next = tail.prev;
        while (next.info.presentationTimeUs > bufferInfo.presentationTimeUs) {
            next.next.info.presentationTimeUs = next.info.presentationTimeUs;
            next = next.prev;
        }
        if (next != tail.prev) {//有时间戳后移时，把新时间戳放到空出的位置；
            next.next.info.presentationTimeUs = bufferInfo.presentationTimeUs;
        }
        mediaExtractor.advance();
    }

    /**
     * 创建一个带缓冲区的节点
     */
    private Entry newEntry(int maxSize) {
        // maxSize must be at least the largest sample, because readSampleData writes a whole
        // sample into this buffer.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        Entry entry = new Entry();
        entry.info = info;
        entry.byteBuffer = ByteBuffer.allocateDirect(maxSize);
        return entry;
    }

    public static class Entry {
        public MediaCodec.BufferInfo info;
        public ByteBuffer byteBuffer;
        Entry next, prev;
    }
}
