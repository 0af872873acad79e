// Stand-in for the tutoring chat server (socket.io on port_url's port): registers users, relays a tutor's
// accept to the student, and prints each event it receives as a JSON line.
const server = require('http').createServer();
const io = new (require('socket.io').Server)(server);
const users = {};

io.on('connection', (socket) => {
  socket.onAny((event, data) => console.log(JSON.stringify({ event, data })));
  socket.on('disconnect', (data) => console.log(JSON.stringify({ event: 'disconnect', data })));
  socket.on('add-user', (data) => { users[data.user_id] = socket; });
  socket.on('accept_notification_from_tutor', (data) => users[data.receiver_id]?.emit('accept_notification_from_tutor', data));
});

server.listen(3210, 'localhost');
