<?php
// Stand-in for the chat server (not the real one): helpers shared by its scripts. Messages are
// kept in stubs/data/messages.json.
header('Content-Type: application/json');

function fail(string $message): never
{
    echo json_encode(['status' => false, 'message' => $message]);
    exit;
}

// The POST fields named, or a failure naming the first one that is missing.
function need(array $fields): array
{
    foreach ($fields as $field) {
        if (!isset($_POST[$field])) fail("missing $field");
    }
    return $_POST;
}

function messages_file(): string
{
    return __DIR__ . '/../data/messages.json';
}

function messages(): array
{
    return is_file(messages_file()) ? json_decode(file_get_contents(messages_file()), true) : [];
}

function store(string $sender, string $receiver, string $content, string $type, string $createdAt): void
{
    $all = messages();
    $all[] = ['sender_id' => $sender, 'receiver_id' => $receiver, 'message_content' => $content,
        'message_type' => $type, 'created_at' => $createdAt];
    file_put_contents(messages_file(), json_encode($all), LOCK_EX);
}
