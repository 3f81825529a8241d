/*
 * Stand-in for the audio relay the app pairs through (the real server is not to be had here).
 * One port serves both: GET /turn answers the TURN servers given at start, and WebSocket clients
 * pair as a mixer (studio) and a camera (reporter) per session code. Text messages set up the
 * session; binary messages go unchanged to the other side of it.
 *
 *   node relay.js [--port N] [--turn url[,url...]] [--user U] [--credential C]
 *
 * Port 0 (the default) picks a free port; the port in use is printed on start.
 */
'use strict';
const http = require('http');
const { WebSocketServer, WebSocket } = require('ws');

const opts = { port: '0', turn: '', user: '', credential: '' };
for (let i = 2; i + 1 < process.argv.length; i += 2) opts[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];

const sessions = new Map(); // code -> { mixer, camera }

function newCode() {
  let code;
  do { code = String(100000 + Math.floor(Math.random() * 900000)); } while (sessions.has(code));
  return code;
}

function send(ws, msg) {
  if (ws && ws.readyState === WebSocket.OPEN) ws.send(msg);
}

const server = http.createServer((req, res) => {
  if (req.method === 'GET' && req.url === '/turn') {
    const urls = opts.turn ? opts.turn.split(',') : [];
    const iceServers = urls.length ? [{ urls, username: opts.user, credential: opts.credential }] : [];
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ iceServers }));
  } else {
    res.writeHead(404);
    res.end();
  }
});

const wss = new WebSocketServer({ server });
wss.on('connection', (ws) => {
  let code = null;
  let role = null;
  ws.on('message', (data, isBinary) => {
    if (isBinary) {
      const s = code && sessions.get(code);
      if (s) send(role === 'mixer' ? s.camera : s.mixer, data);
      return;
    }
    const text = data.toString();
    if (text === 'MIXER' || text.startsWith('MIXER:')) {
      code = text === 'MIXER' ? newCode() : text.slice('MIXER:'.length);
      role = 'mixer';
      const s = sessions.get(code) || { mixer: null, camera: null };
      s.mixer = ws;
      sessions.set(code, s);
      send(ws, 'CODE:' + code);
    } else if (text.startsWith('CAMERA:')) {
      const c = text.slice('CAMERA:'.length);
      const s = sessions.get(c);
      if (!s) return send(ws, 'ERROR:Code inconnu');
      if (s.camera) return send(ws, 'ERROR:Session occupée');
      code = c;
      role = 'camera';
      s.camera = ws;
      send(ws, 'OK');
      send(s.mixer, 'CAMERA_CONNECTED');
    }
  });
  ws.on('close', () => {
    const s = code && sessions.get(code);
    if (!s || s[role] !== ws) return;
    s[role] = null;
    send(role === 'mixer' ? s.camera : s.mixer, role === 'mixer' ? 'MIXER_DISCONNECTED' : 'CAMERA_DISCONNECTED');
    if (!s.mixer && !s.camera) sessions.delete(code);
  });
});

server.listen(Number(opts.port), '127.0.0.1', () => {
  console.log('relay listening on port ' + server.address().port);
});
