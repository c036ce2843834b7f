(function () {
	document.getElementById("toolbar").style.display = "none";
	var xhr = new XMLHttpRequest();
	xhr.open("GET", "?op=page_content&sessionID=${sessionID}&pn=1");
	xhr.onload = function () {
		document.getElementById("content-container").innerHTML = xhr.responseText;
	};
	xhr.send();
})();
