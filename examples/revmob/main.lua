-- Starts a session, loads an ad of each type, shows each once it has loaded, and prints every event.
local revmob = require "plugin.revmob"

local function listener( event )
	print( event.name, event.phase, event.type, event.placementId, event.isError, event.response )

	if event.phase == "sessionStarted" then
		revmob.setUserDetails( { gender = "female", userAgeRange = { min = 18, max = 34 } } )
		revmob.load( "banner", "BANNER_PLACEMENT_ID" )
		revmob.load( "interstitial", "INTERSTITIAL_PLACEMENT_ID" )
		revmob.load( "video", "VIDEO_PLACEMENT_ID" )
		revmob.load( "rewardedVideo", "REWARDED_VIDEO_PLACEMENT_ID" )
	elseif event.phase == "loaded" then
		print( "isLoaded", revmob.isLoaded( event.placementId ) )
		if event.type == "banner" then
			revmob.show( event.placementId, { yAlign = "bottom" } )
		else
			revmob.show( event.placementId )
		end
	end
end

revmob.init( listener, { appId = "APP_ID" } )
