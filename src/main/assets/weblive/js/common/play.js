// Plays the url parameter in the page's video element and tells the app it plays through the page title.
(function () {
  var video = document.getElementById('video');
  if (!video) return;
  document.title = '';
  video.onplaying = function () { document.title = '__WL_READY__'; };
  video.src = '{{url}}';
  video.play();
})();
