/* Lays out a text or ticker widget's content in its box: scales it from the size it was designed
   at, fits the text when asked, and scrolls or cycles items for the given direction. */
$.fn.xiboRender = function (options) {
  var o = $.extend({ type: 'text', direction: 'none', width: 0, height: 0, originalWidth: 0, originalHeight: 0,
                     scrollSpeed: 1, fitText: false, scaleText: true, scaleFactor: 1, duration: 10 }, options);
  return this.each(function () {
    var el = this;
    el.style.width = o.width + 'px';
    el.style.height = o.height + 'px';
    if (o.scaleText && o.originalWidth > 0 && o.originalHeight > 0) {
      var scale = Math.min(o.width / o.originalWidth, o.height / o.originalHeight) * o.scaleFactor;
      el.style.transformOrigin = '0 0';
      el.style.transform = 'scale(' + scale + ')';
      el.style.width = (o.width / scale) + 'px';
      el.style.height = (o.height / scale) + 'px';
    }
    if (o.fitText) { $(el).fitText(); }
    if (o.direction === 'left' || o.direction === 'right' || o.direction === 'up' || o.direction === 'down') {
      $(el).marquee({ direction: o.direction, speed: o.scrollSpeed });
    } else if (o.direction === 'fade' || o.direction === 'single') {
      $(el).cycle({ timeout: o.duration * 1000 / Math.max(1, el.children.length) });
    }
  });
};
