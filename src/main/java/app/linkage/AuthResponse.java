/*
 * Holds an authentication reply that Gson fills from the JSON keys named on each field, exposing
 * the tokens, the selected and available profiles and any error message through getters. A static
 * flag tracks class setup: the static block sets it true when the class loads, so isInitialized
 * reports true from then on unless setInitialized changes it.
 */
package app.linkage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthResponse implements ApiResponse
{
    @Expose
    @SerializedName("accessToken")
    private String accessToken;

    @Expose
    @SerializedName("clientToken")
    private String clientToken;

    @Expose
    @SerializedName("selectedProfile")
    private Profile selectedProfile;

    @Expose
    @SerializedName("availableProfiles")
    private List<Profile> availableProfiles;

    @Expose
    @SerializedName("errorMessage")
    private String errorMessage;

    public String getClientToken() 		{ return clientToken;						}
    public String getErrorMessage() 	{ return errorMessage;						}
    public Profile getSelectedProfile() { return selectedProfile;					}
    public String getAccessToken() 		{ return accessToken;						}
    /**
     * Nulling the error lets a caller mark a failure as handled, so getErrorMessage returns null
     * afterwards.
     */
    public void clearErrorMessage() 	{ errorMessage = null;						}
    public List<Profile> getAvailableProfiles() {return availableProfiles;			}

    private static boolean initialized;

    public static void setInitialized(boolean i)
    {
    	AuthResponse.initialized = i;
    }
    
    public static boolean isInitialized()
    {
    	return initialized;
    }
    
    public static boolean isNotInitialized()
    {
        return !isInitialized();
    }

	static
	{
        if (!isInitialized()) 
        {
            setInitialized(true);
        }
    }
}
