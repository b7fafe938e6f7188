/* Any page: the button downloads the first <video>/<audio> source, or else the page itself. */
(function () {
    var dl = window.unitubeDL;
    dl.report();
    dl.button(function () { var s = dl.sources(); return s.length ? s[0] : location.href; });
})();
