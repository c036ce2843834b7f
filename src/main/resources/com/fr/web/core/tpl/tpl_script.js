(function () {
	var sessionID = "${sessionID}", current = 1, pages = -1;
	var FR = window.FR || (window.FR = {});
	FR.sessionID = sessionID;
	var conf = ${toolbar_conf};
	// A data-entry page (its script, write.js, comes first) has a submit button too.
	var items = conf.length > 0 ? conf[0].items : ["first", "previous", "pagenavi", "next", "last"].concat(FR.Write ? ["submit"] : []);
	var bar = document.getElementById("toolbar"), navi = null;
	function show(pn) {
		if (pn < 1 || (pages > 0 && pn > pages)) {
			return;
		}
		var xhr = new XMLHttpRequest();
		xhr.open("GET", "?op=page_content&sessionID=" + sessionID + "&pn=" + pn);
		xhr.onload = function () {
			var box = document.getElementById("content-container");
			box.innerHTML = xhr.responseText;
			current = pn;
			pages = parseInt(box.firstChild.getAttribute("pages"), 10);
			if (navi) {
				navi.textContent = current + " / " + (pages < 0 ? "?" : pages);
			}
		};
		xhr.send();
	}
	var actions = {
		first: function () { show(1); },
		previous: function () { show(current - 1); },
		next: function () { show(current + 1); },
		last: function () { show(pages); },
		pdf: function () { location.href = location.search + "&format=pdf"; },
		excel: function () { location.href = location.search + "&format=excel"; },
		submit: FR.Write && FR.Write.submit
	};
	for (var i = 0; i < items.length; i++) {
		if (items[i] === "pagenavi") {
			navi = bar.appendChild(document.createElement("span"));
		} else if (actions[items[i]]) {
			var button = bar.appendChild(document.createElement("button"));
			button.textContent = items[i];
			button.onclick = actions[items[i]];
		}
	}
	show(1);
})();
