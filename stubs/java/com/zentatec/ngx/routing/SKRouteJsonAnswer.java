// Stand-in for the maps SDK (not served): an online routing server's answer; the stand-in routes
// offline only, so none is ever made.
package com.zentatec.ngx.routing;

public class SKRouteJsonAnswer {
}
