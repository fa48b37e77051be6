// Stand-in Parse backend for the conference app (started by start.sh): parse-server from npm on
// PostgreSQL, files on local disk, with the application id and client key of the app's settings
// (src/main/res/values/settings.xml) and the game's cloud functions (cloud/main.js).
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || 'null';

const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://localhost:${port}/parse`;

ParseServer.startApp({
  appId: 'conference',
  clientKey: 'conference-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'conference-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.PARSE_DATABASE_URI,
  serverURL,
  publicServerURL: serverURL,
  mountPath: '/parse',
  port,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter(),
  // The app has no logged-in user.
  fileUpload: { enableForPublic: true },
});
