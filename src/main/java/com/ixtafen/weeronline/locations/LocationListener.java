package com.ixtafen.weeronline.locations;

import com.ixtafen.weeronline.LocationModel;

import java.util.List;

/**
 * Listener that is implemented by all Activities that use locations.
 * 
 *
 */
public interface LocationListener {
	
    /**
     * Add location to favorites.
     * 
     * @param locationModel
     */
    public void addFavorite(LocationModel locationModel);
    
    /**
     * Delete location from favorites.
     * 
     * @param locationModel
     */
    public void deleteFavorite(LocationModel locationModel);
    
    /**
     * Change favorite.
     * 
     * @param locationModel
     * @param index
     */
    public void changeFavorite(LocationModel locationModel, int index);
    
    /**
     * Change suggestions by favorites list.
     * 
     * @param cities
     */
    public void updateSuggestions(List<LocationModel> cities);
}
