/* Scrolls each element's content across it, left, right, up or down, at `speed` pixels a frame. */
$.fn.marquee = function (options) {
  var direction = (options && options.direction) || 'left', speed = (options && options.speed) || 1;
  return this.each(function () {
    var box = this, inner = box.firstElementChild || box, offset = 0;
    var horizontal = direction === 'left' || direction === 'right';
    var sign = direction === 'left' || direction === 'up' ? -1 : 1;
    inner.style.whiteSpace = horizontal ? 'nowrap' : '';
    inner.style.position = 'relative';
    setInterval(function () {
      var size = horizontal ? inner.scrollWidth : inner.scrollHeight;
      var room = horizontal ? box.clientWidth : box.clientHeight;
      offset += sign * speed;
      if (Math.abs(offset) > size + room) { offset = 0; }
      inner.style[horizontal ? 'left' : 'top'] = (sign < 0 ? room + offset : offset - size) + 'px';
    }, 30);
  });
};
