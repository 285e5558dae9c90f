// I3Fiskal UI: reads the handlers' XML answers into the pages.

function loadXml(url, done) {
	fetch(url).then(function (answer) { return answer.text(); }).then(function (text) {
		done(new DOMParser().parseFromString(text, "text/xml"));
	});
}

// The text of each element of the answer goes into the page element of the same id.
function fillIds(url) {
	loadXml(url, function (xml) {
		var nodes = xml.documentElement.children;
		for (var i = 0; i < nodes.length; i++) {
			var element = document.getElementById(nodes[i].tagName);
			if (element == null) continue;
			if (element.tagName == "INPUT") element.value = nodes[i].textContent;
			else element.textContent = nodes[i].textContent;
		}
	});
}

function resetStats() {
	fetch("/stats/reset").then(function () { location.reload(); });
}

function deleteKey(alias) {
	if (!confirm("Obrisati certifikat " + alias + "?")) return;
	var form = document.createElement("form");
	form.method = "post";
	form.action = "/ks/delete/" + alias;
	document.body.appendChild(form);
	form.submit();
}

function showLogFiles() {
	loadXml("/logs/dir", function (xml) {
		var files = xml.getElementsByTagName("FILE");
		var select = document.getElementById("file");
		for (var i = 0; i < files.length; i++)
			select.add(new Option(files[i].textContent));
		showLogLines(false);
	});
}

var logPos = -1;

// The last lines of the chosen log, or with next the lines written after the last read.
function showLogLines(next) {
	var file = document.getElementById("file").value;
	if (!file) return;
	document.getElementById("download").href = "/download/" + file;
	var url = "/logs/read?file=" + encodeURIComponent(file) + "&lines=" + document.getElementById("lines").value;
	if (next) url += "&fpos=" + logPos;
	loadXml(url, function (xml) {
		var lines = xml.getElementsByTagName("LINE");
		var text = next ? document.getElementById("log").textContent : "";
		for (var i = 0; i < lines.length; i++)
			text += lines[i].textContent.replace(/%3C/g, "<").replace(/%3E/g, ">").replace(/%22/g, "\"") + "\n";
		document.getElementById("log").textContent = text;
		logPos = xml.getElementsByTagName("POS")[0].textContent;
	});
}
