-- Loads a banner and an interstitial, shows each once it has loaded, and prints every event.
local ads = require "plugin.fbAudienceNetwork"

local function listener( event )
	print( event.name, event.phase, event.type, event.placementId, event.isError, event.response )

	if event.phase == "init" then
		ads.load( "banner", "BANNER_PLACEMENT_ID", "BANNER_HEIGHT_90" )
		ads.load( "interstitial", "INTERSTITIAL_PLACEMENT_ID" )
		ads.load( "interstitial", "" ) -- fails: no fill
	elseif event.phase == "loaded" then
		print( "isLoaded", ads.isLoaded( event.placementId ) )
		if event.type == "banner" then
			print( "getSize", ads.getSize( event.placementId ) )
			ads.show( "banner", event.placementId, { yAlign = "bottom" } )
		else
			ads.show( "interstitial", event.placementId )
		end
	end
end

ads.init( listener )
