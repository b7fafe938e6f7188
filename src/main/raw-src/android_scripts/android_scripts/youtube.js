/* Video and playlist pages: the button hands the page address to the download engine. */
(function () {
    var dl = window.unitubeDL;
    dl.report();
    dl.button(function () { return location.href; });
})();
