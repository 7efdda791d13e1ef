/*
 * Retrofit interface that GETs the directions endpoint with units, origin, destination and mode as
 * query parameters and parses the reply into Example.
 */
package intime.executiveapp;

import intime.executiveapp.POJO.Example;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;

public interface  RetrofitMaps {
    @GET("api/directions/json?key=YOUR_API_KEY")
    Call<Example> getDistanceDuration(@Query("units") String units, @Query("origin") String origin, @Query("destination") String destination, @Query("mode") String mode);

}
