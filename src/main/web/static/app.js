function load() {
  fetch('data').then(function (r) { return r.json(); }).then(function (data) {
    var select = document.getElementById('albums');
    var list = document.getElementById('list');
    select.innerHTML = '';
    list.innerHTML = '';
    data.albums.forEach(function (album) {
      select.add(new Option(album, album));
      var items = data.items.filter(function (item) { return item.album === album; });
      var section = document.createElement('div');
      section.innerHTML = '<h2></h2>';
      section.firstChild.textContent = album + ' (' + items.length + ')';
      items.forEach(function (item) {
        var link = document.createElement('a');
        link.className = 'item';
        link.href = encodeURIComponent(item.url);
        link.download = item.name;
        if (item.type !== 'video') {
          var img = document.createElement('img');
          img.src = link.href;
          link.appendChild(img);
          link.appendChild(document.createElement('br'));
        }
        link.appendChild(document.createTextNode((item.type === 'video' ? '[video] ' : '') + item.name));
        section.appendChild(link);
      });
      list.appendChild(section);
    });
  });
}

document.getElementById('upload').onsubmit = function (event) {
  event.preventDefault();
  var status = document.getElementById('status');
  status.textContent = '...';
  fetch('upload', { method: 'POST', body: new FormData(this) })
    .then(function (r) { return r.json(); })
    .then(function (result) {
      status.textContent = result.code === 0 ? 'Saved: ' + result.saved.join(', ') : result.msg;
      load();
    });
};

load();
