// The courseware page of the app's web views: renders a courseware's content_html into #content and
// answers the app's bridge calls. Data from the app arrives as Base64 of UTF-8 JSON; each element of
// a repeat text that carries data-position (with data-time and data-duration in seconds) is one
// timed sentence.
(function () {
  var content = document.getElementById('content');
  var page = { html: '', sentences: [], positions: {}, playing: null, entries: [], finished: false, markable: false };

  function decode(data) {
    return data ? JSON.parse(decodeURIComponent(escape(atob(data)))) : {};
  }

  function attribute(attributes, name) {
    var match = new RegExp('\\s' + name + '\\s*=\\s*"([^"]*)"').exec(attributes);
    return match ? match[1] : null;
  }

  function text(html) {
    return html.replace(/<[^>]*>/g, '').replace(/&nbsp;/g, ' ').replace(/&lt;/g, '<').replace(/&gt;/g, '>')
      .replace(/&quot;/g, '"').replace(/&#39;/g, "'").replace(/&amp;/g, '&').replace(/\s+/g, ' ').trim();
  }

  var SENTENCE = /<(\w+)(\s[^>]*\bdata-position\s*=[^>]*)>([\s\S]*?)<\/\1>/g;

  function number(value) {
    return value === null || value === '' ? null : parseFloat(value);
  }

  function parseSentences(html) {
    var sentences = [], match;
    SENTENCE.lastIndex = 0;
    while ((match = SENTENCE.exec(html)) !== null) {
      sentences.push({
        position: attribute(match[2], 'data-position'),
        content: text(match[3]),
        time: number(attribute(match[2], 'data-time')),
        duration: number(attribute(match[2], 'data-duration'))
      });
    }
    return sentences;
  }

  // The sentences marked with their state (recording, recorded), the one playing, and when markable their score
  function render() {
    var scores = {};
    if (page.markable) {
      page.entries.forEach(function (entry) { scores[entry.origin_position] = entry.score; });
    }
    content.innerHTML = '<div class="text' + (page.finished ? ' finished' : '') + '">' + page.html.replace(SENTENCE, function (element, tag, attributes, inner) {
      var position = attribute(attributes, 'data-position');
      var state = page.positions[position];
      var classes = 'sentence' + (state ? ' ' + state : '') + (position === page.playing ? ' playing' : '');
      var score = scores[position] === undefined ? '' : '<em class="score">' + scores[position] + '</em>';
      return '<' + tag + attributes + ' class="' + classes + '">' + inner + score + '</' + tag + '>';
    }) + '</div>';
  }

  // Positions not named keep their state; a position named as playing takes that mark from the one before
  function setState(state) {
    ['entries', 'finished', 'markable'].forEach(function (key) {
      if (state[key] !== undefined) { page[key] = state[key]; }
    });
    var positions = state.positions || {};
    for (var position in positions) {
      if (positions[position] === 'playing') { page.playing = position; } else { page.positions[position] = positions[position]; }
    }
  }

  function connect(bridge) {
    bridge.init(function (data, respond) { respond('{}'); });

    bridge.registerHandler('reference_page.init', function (data, respond) {
      var reference = decode(data).reference || {};
      page.html = reference.content_html || '';
      page.sentences = [];
      page.positions = {};
      page.playing = null;
      render();
      respond(JSON.stringify({ name: reference.name }));
    });

    bridge.registerHandler('repeat_text_page.init', function (data, respond) {
      var props = decode(data);
      page.html = props.content_html || '';
      page.sentences = parseSentences(page.html);
      page.positions = {};
      page.playing = null;
      page.entries = props.entries || [];
      page.finished = !!props.finished;
      page.markable = !!props.markable;
      render();
      respond(JSON.stringify(page.sentences));
    });

    bridge.registerHandler('repeat_text_page.changed', function (data, respond) {
      setState(decode(data).state || {});
      render();
      respond('{}');
    });

    // The app's own player takes over: nothing on the page is marked as playing any more
    bridge.registerHandler('page.inactive', function (data, respond) {
      page.playing = null;
      render();
      respond('{}');
    });
  }

  if (window.WebViewJavascriptBridge) {
    connect(window.WebViewJavascriptBridge);
  } else {
    document.addEventListener('WebViewJavascriptBridgeReady', function (event) { connect(event.bridge); });
  }
})();
