/*
 * Declares two paged movie queries for a user, favourites and a movie listing, each taking a start
 * offset and a limit.
 */
package com.quatanix.interactor;

import com.quatanix.model.Movie;

import java.util.List;

public interface UserInteractor {
    List<Movie> listFavs(int start, int limit, long userId);
    List<Movie> listMovie(int start, int limit, long userId);
}
