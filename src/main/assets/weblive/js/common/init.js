// The simple player's page: a bare video element that play.js drives.
(function () {
  var video = document.getElementById('video');
  if (video) { video.muted = false; video.controls = false; }
})();
