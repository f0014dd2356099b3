/*
 * Answers both queries with the same fixed list of three movies, built anew on each call; the
 * start, limit and user id arguments are not used, so every caller gets identical, unpaged data.
 */
package com.quatanix.interactor.impl;

import com.quatanix.interactor.UserInteractor;
import com.quatanix.model.Movie;

import java.util.LinkedList;
import java.util.List;

public class UserInteractorImpl implements UserInteractor {


    @Override
    public List<Movie> listFavs(int start, int limit, long userId) {
        return getData();
    }

    @Override
    public List<Movie> listMovie(int start, int limit, long userId) {
        return getData();
    }

    /**
     * The result is a new LinkedList, so callers may change it without touching later results.
     */
    private List<Movie> getData() {
        List<Movie> list = new LinkedList<>();
        list.add(new Movie("好了-标题", "李星星-姓名"));
        list.add(new Movie("好了-标题1", "李星星-姓名1"));
        Movie movie = new Movie("好了-标题2", "李星星-姓名2");
        // The third movie is the only one of the three marked as not full.
        movie.setIsFull(false);
        list.add(movie);
        return list;
    }
}
