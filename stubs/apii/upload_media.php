<?php
// Stand-in for the chat server's upload_media.php: keeps the file under uploads/, where this
// server serves it, and stores a message whose content is the file's URL.
require __DIR__ . '/common.php';
$p = need(['sender_id', 'receiver_id', 'message_content']);
if (!isset($_FILES['file']) || $_FILES['file']['error'] != UPLOAD_ERR_OK) fail('missing file');
$ext = strtolower(pathinfo($_FILES['file']['name'], PATHINFO_EXTENSION));
$name = uniqid() . ".$ext";
@mkdir(__DIR__ . '/uploads');
move_uploaded_file($_FILES['file']['tmp_name'], __DIR__ . "/uploads/$name");
$url = "http://{$_SERVER['HTTP_HOST']}" . dirname($_SERVER['SCRIPT_NAME']) . "/uploads/$name";
// The type follows the extension as the app's sendMedia maps it.
$type = match ($ext) {
    'jpg', 'jpeg', 'png', 'gif' => 'IMAGE',
    'mp4', 'mov' => 'VIDEO',
    'aac', 'm4a', 'wav', 'mp3' => 'VOICE',
    default => 'AUDIO',
};
store($p['sender_id'], $p['receiver_id'], $url, $type, (string) round(microtime(true) * 1000));
echo json_encode(['status' => true, 'url' => $url]);
