// The web launcher view's support script, run in each page once it has loaded: it hands the
// page's own navigations to the view's callbacks on window (niagaraWebStart_*), which the view
// registers in every new script context.
(function (w) {
  if (w.niagaraWebStart_supportLoaded) { return; }
  w.niagaraWebStart_supportLoaded = true;

  // a history entry that the page pushes: the view's address follows it
  var pushState = w.history.pushState;
  w.history.pushState = function () {
    pushState.apply(w.history, arguments);
    w.niagaraWebStart_onPushHistoryState();
  };

  // back or forward within the page: the view gets the ord of the entry
  w.addEventListener('popstate', function () {
    w.niagaraWebStart_onPopHistoryState(decodeURIComponent(w.location.search.replace(/^\?/, '')));
  });

  // a link to another window goes to the view, which opens it
  w.document.addEventListener('click', function (e) {
    var a = e.target && e.target.closest ? e.target.closest('a[href]') : null;
    if (a && a.target && a.target !== '_self') {
      e.preventDefault();
      w.niagaraWebStart_handleAnchorClick(a.href, a.target);
    }
  });
})(window);
