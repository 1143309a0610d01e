/* Scales each element's font down until its content fits its box. */
$.fn.fitText = function () {
  return this.each(function () {
    var el = this, size = 200;
    el.style.fontSize = size + 'px';
    while (size > 4 && (el.scrollWidth > el.clientWidth || el.scrollHeight > el.clientHeight)) {
      size -= 2;
      el.style.fontSize = size + 'px';
    }
  });
};
