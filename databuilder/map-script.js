// The map page's script, put inline into every city's SVG by the data builder. The app calls
// these functions (MetroFragment, MetroWebView, SVGManager); a tap goes back to the app through
// the Nuua object, in map units. Stations are the circles S<line>_<station> (data-st = station),
// line colours the stroke of the groups L<line>, segments the paths P<line>_<segment>.
var NS = 'http://www.w3.org/2000/svg';
var svg = document.documentElement;

function byId(id) {
    return document.getElementById(id);
}

function stationPoint(line, station) {
    var c = byId('S' + line + '_' + station) || document.querySelector('circle[data-st="' + station + '"]');
    return c ? [parseFloat(c.getAttribute('cx')), parseFloat(c.getAttribute('cy'))] : null;
}

function lineColour(line) {
    var g = byId('L' + line);
    return g ? g.getAttribute('stroke') : '#808080';
}

function addToRoute(tag, attributes) {
    var e = document.createElementNS(NS, tag);
    for (var k in attributes) e.setAttribute(k, attributes[k]);
    byId('route').appendChild(e);
    return e;
}

// the map under a drawn route fades, so the route stands out
function fade(on) {
    byId('lines').setAttribute('opacity', on ? '0.25' : '1');
    byId('stations').setAttribute('opacity', on ? '0.25' : '1');
}

function markStation(point, colour, walk) {
    var a = {cx: point[0], cy: point[1], r: svg.getAttribute('data-r') * 1.4, fill: '#ffffff', stroke: colour,
        'stroke-width': svg.getAttribute('data-w') * 0.6};
    if (walk) a['stroke-dasharray'] = '4 3';
    addToRoute('circle', a);
}

// the app sets the drawing's height in CSS pixels; the width keeps the map's proportions
function zoom(height) {
    var box = svg.viewBox.baseVal;
    svg.style.height = height + 'px';
    svg.style.width = (height * box.width / box.height) + 'px';
}

function deleteDrawRoute() {
    var route = byId('route');
    while (route.firstChild) route.removeChild(route.firstChild);
    fade(false);
}

// drawRoute(line, route, [stations of the route in order], indirectDeparture, indirectDestination,
// stations of the path...): the route's line in its colour, the path's stations marked on it,
// walked-to stations (not -1) marked dashed
function drawRoute(line, route, stations, indirectDeparture, indirectDestination) {
    fade(true);
    var colour = lineColour(line), points = [];
    for (var i = 0; i < stations.length; i++) {
        var p = stationPoint(line, stations[i]);
        if (p) points.push(p.join(','));
    }
    if (points.length > 1) addToRoute('polyline', {points: points.join(' '), fill: 'none', stroke: colour,
        'stroke-width': svg.getAttribute('data-w') * 1.5, 'stroke-linecap': 'round', 'stroke-linejoin': 'round'});
    for (var j = 5; j < arguments.length; j++) {
        var q = stationPoint(line, arguments[j]);
        if (q) markStation(q, colour, false);
    }
    [indirectDeparture, indirectDestination].forEach(function (station) {
        var w = station >= 0 ? stationPoint(0, station) : null;
        if (w) markStation(w, colour, true);
    });
}

// drawRouteBetweenTwoPoint([stations], '#rrggbb', [line, 'P<line>_<segment>', from, to], ...): the
// named segments in the colour
function drawRouteBetweenTwoPoint(stations, colour) {
    fade(true);
    for (var i = 2; i < arguments.length; i++) {
        var segment = byId(arguments[i][1]);
        if (segment) addToRoute('path', {d: segment.getAttribute('d'), fill: 'none', stroke: colour,
            'stroke-width': svg.getAttribute('data-w') * 1.5, 'stroke-linecap': 'round'});
    }
}

// drawStationElement([line, station], ...): marks the stations in their line's colour
function drawStationElement() {
    for (var i = 0; i < arguments.length; i++) {
        var p = stationPoint(arguments[i][0], arguments[i][1]);
        if (p) markStation(p, lineColour(arguments[i][0]), false);
    }
}

// clears what was drawn
function done() {
    deleteDrawRoute();
}

// every tap, on a station or not (so the app can close its balloon), in map units
svg.addEventListener('click', function (event) {
    var matrix = svg.getScreenCTM();
    if (!matrix || typeof Nuua === 'undefined') return;
    var p = svg.createSVGPoint();
    p.x = event.clientX;
    p.y = event.clientY;
    p = p.matrixTransform(matrix.inverse());
    Nuua.call('nuua://passTouchedCoordinate/' + p.x.toFixed(1) + ',' + p.y.toFixed(1));
});
